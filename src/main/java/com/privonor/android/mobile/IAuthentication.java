package com.privonor.android.mobile;

/**
 * How a Privonor integration signs the user in. Config.Integration.Privonor.Authentication holds
 * the variants.
 */
public interface IAuthentication {
}
