package com.privonor.android.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device that asks the login service for a JWT: its name and an id that stands for it.
 */
final class RequestJWTIdentity {
    public final DeviceName deviceName;
    public final DeviceId deviceId;

    private RequestJWTIdentity(DeviceName deviceName, DeviceId deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    /**
     * A new random id on every call.
     */
    public static Either<Error, RequestJWTIdentity> withUuid() {
        return Either.right(new RequestJWTIdentity(DeviceName.current(), new DeviceId(UUID.randomUUID().toString())));
    }

    /**
     * The device's Android id; a device without one gives a Left.
     */
    public static Either<Error, RequestJWTIdentity> withDeviceId(Context context) {
        final var androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId)
                ? Either.left(Error.forMessage("The device has no Android id."))
                : Either.right(new RequestJWTIdentity(DeviceName.current(), new DeviceId(androidId)));
    }

    public static final class DeviceName {
        public final String name;

        private DeviceName(String name) {
            this.name = name;
        }

        private static DeviceName current() {
            return new DeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        }
    }

    public static final class DeviceId {
        public final String id;

        private DeviceId(String id) {
            this.id = id;
        }
    }
}
