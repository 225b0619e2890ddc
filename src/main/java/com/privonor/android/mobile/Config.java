/*
 * Holds the library's settings: the common, payments and analytics sections kept by
 * ConfigWithoutIntegration, plus an Integration value. Each with* method leaves this Config as it
 * is and returns a new one with one section replaced. The Function overloads compute that
 * replacement from the current value. Integration has the subclasses Auto, the two GooglePlay
 * variants and Privonor, and callers branch over them with fold(). Privonor carries an
 * Authentication whose four shown variants each answer exactly one as* accessor, and
 * Authentication.fold() uses that to pick the matching handler.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class Config extends ConfigWithoutIntegration {
    private final Integration integration;

    public Config(Common common, Integration integration, Payments payments, Analytics analytics) {
        super(
                common,
                payments,
                analytics
        );
        this.integration = integration;
    }

    public Integration getIntegration() {
        return integration;
    }

    @Override
    public String toString() {
        // Only the integration's simple class name is appended, for example "\nIntegration: Auto"
        // or "\nIntegration: WithUserChoice". A null integration throws NullPointerException here.
        return super.toString()
                + "\nIntegration: " + integration.getClass().getSimpleName();
    }

    /**
     * The other three sections are reused as they are; only analytics changes.
     */
    public Config withAnalytics(Analytics analytics) {
        return new Config(
                common,
                integration,
                payments,
                analytics
        );
    }

    /**
     * Passes the current analytics to using and builds a new Config from the result, so one
     * setting can be adjusted without restating the rest.
     */
    public Config withAnalytics(Function<Analytics, Analytics> using) {
        return withAnalytics(using.apply(analytics));
    }

    public Config withCommon(Common common) {
        return new Config(
                common,
                integration,
                payments,
                analytics
        );
    }

    /**
     * Same pattern as withAnalytics(Function), applied to common.
     */
    public Config withCommon(Function<Common, Common> using) {
        return withCommon(using.apply(common));
    }

    public Config withIntegration(Integration integration) {
        return new Config(
                common,
                integration,
                payments,
                analytics
        );
    }

    /**
     * Same pattern, applied to the integration.
     */
    public Config withIntegration(Function<Integration, Integration> using) {
        return withIntegration(using.apply(integration));
    }

    public Config withPayments(Payments payments) {
        return new Config(
                common,
                integration,
                payments,
                analytics
        );
    }

    /**
     * Same pattern, applied to payments.
     */
    public Config withPayments(Function<Payments, Payments> using) {
        return withPayments(using.apply(payments));
    }

    /**
     * Integrations are Auto, Privonor, or one of the two GooglePlay variants.
     */
    public static abstract class Integration {
        /**
         * The returned Auto starts with an empty allowed-integrations list.
         */
        public static Auto forAuto() {
            return new Auto();
        }

        /**
         * These two factories are package-private, so only code in this package creates GooglePlay
         * integrations through them. Both keep the defaults of lazy alternative integration on and
         * mirroring off.
         */
        static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(Integration alternativeIntegration) {
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        static GooglePlay.WithUserChoice forGooglePlayWithChoice(Integration alternativeIntegration) {
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        public static Privonor forPrivonor(Privonor.Authentication authentication) {
            return new Privonor(authentication);
        }

        <T> T fold(Function<Auto, T> onAuto, Function<Privonor, T> onPrivonor, Function<GooglePlay, T> onGooglePlay) {
            // Anything that is neither Auto nor Privonor is cast to GooglePlay. A further subclass
            // would throw ClassCastException here.
            if (this instanceof Auto) {
                return onAuto.apply((Auto) this);
            } else if (this instanceof Privonor) {
                return onPrivonor.apply((Privonor) this);
            } else {
                return onGooglePlay.apply((GooglePlay) this);
            }
        }

        public final static class Auto extends Integration {
            /**
             * Stored as passed, without a copy. The no-argument constructor supplies the immutable
             * empty list from Collections.emptyList().
             */
            private final List<Integration> allowedIntegrations;

            public Auto() {
                this(Collections.emptyList());
            }

            public Auto(List<Integration> allowedIntegrations) {
                this.allowedIntegrations = allowedIntegrations;
            }

            public List<Integration> getAllowedIntegrations() {
                return allowedIntegrations;
            }

            /**
             * Compares by identity, not equals(). If this exact instance is already listed, the
             * same Auto is returned. Otherwise a new Auto gets a fresh list with the integration
             * appended, and this one is unchanged. Example: [a] given a returns this, while [a]
             * given b returns a new Auto with [a, b]. Building a new list avoids calling add() on
             * the immutable empty list.
             */
            public Auto withAllowedIntegration(Integration integration) {
                if (allowedIntegrations.stream().anyMatch(i -> i == integration)) return this;

                var newList = new ArrayList<Integration>(allowedIntegrations.size() + 1);
                newList.addAll(allowedIntegrations);
                newList.add(integration);
                return new Auto(newList);
            }
        }

        abstract static class GooglePlay extends Integration {
            private final Integration alternativeIntegration;
            private final boolean lazyAlternativeIntegration;
            private final boolean mirrorProductQueryingForAlternativeIntegration;

            /**
             * Defaults: lazy alternative integration on, product-query mirroring off.
             */
            protected GooglePlay(Integration delegatableIntegration) {
                this(delegatableIntegration, true, false);
            }

            /**
             * Full constructor used by the subclasses' with* copies; the one-argument form fills
             * in the defaults.
             */
            protected GooglePlay(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            <T> T fold(Function<WithUserChoice, ? extends T> onWithUserChoice, Function<WithAlternativeOnly, ? extends T> onWithAlternativeOnly) {
                // Any GooglePlay that is not WithUserChoice is cast to WithAlternativeOnly, so a
                // third subclass would throw ClassCastException here.
                if (this instanceof WithUserChoice) {
                    return onWithUserChoice.apply((WithUserChoice) this);
                } else return onWithAlternativeOnly.apply((WithAlternativeOnly) this);
            }

            public Integration getAlternativeIntegration() {
                return alternativeIntegration;
            }

            public boolean isLazyAlternativeIntegration() {
                return lazyAlternativeIntegration;
            }


            public boolean isMirroringProductQueriesForAlternativeIntegration() {
                return mirrorProductQueryingForAlternativeIntegration;
            }

            /**
             * Holds the same three settings as WithUserChoice; fold() tells the two apart by class
             * alone.
             */
            public final static class WithAlternativeOnly extends GooglePlay {
                public WithAlternativeOnly(Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                private WithAlternativeOnly(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingToAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingToAlternativeIntegration);
                }

                /**
                 * Returns a copy with only the lazy flag changed; the alternative integration and
                 * the mirroring flag carry over.
                 */
                public WithAlternativeOnly withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    return new WithAlternativeOnly(
                            getAlternativeIntegration(),
                            lazyAlternativeIntegration,
                            isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                /**
                 * Returns a copy with only the mirroring flag changed; the alternative integration
                 * and the lazy flag carry over.
                 */
                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingToAlternativeIntegration) {
                    return new WithAlternativeOnly(
                            getAlternativeIntegration(),
                            isLazyAlternativeIntegration(),
                            mirrorProductQueryingToAlternativeIntegration
                    );
                }
            }

            public final static class WithUserChoice extends GooglePlay {
                public WithUserChoice(Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                private WithUserChoice(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingToAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingToAlternativeIntegration);
                }

                /**
                 * Same copy-with-one-change as the matching method of WithAlternativeOnly.
                 */
                public WithUserChoice withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    return new WithUserChoice(
                            getAlternativeIntegration(),
                            lazyAlternativeIntegration,
                            isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                /**
                 * Same copy-with-one-change as the matching method of WithAlternativeOnly.
                 */
                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingToAlternativeIntegration) {
                    return new WithUserChoice(
                            getAlternativeIntegration(),
                            isLazyAlternativeIntegration(),
                            mirrorProductQueryingToAlternativeIntegration
                    );
                }
            }
        }

        /**
         * Holds only its Authentication; Integration.fold() hands the whole object to onPrivonor.
         */
        public final static class Privonor extends Integration {
            private final Authentication authentication;

            public Privonor(Authentication authentication) {
                this.authentication = authentication;
            }

            public Authentication getAuthentication() {
                return authentication;
            }

            /**
             * The concrete variants have private constructors, so callers obtain them through the
             * static factories below.
             */
            public static abstract class Authentication implements IAuthentication {
                public final ProjectId projectId;

                protected Authentication(ProjectId projectId) {
                    this.projectId = projectId;
                }

                /**
                 * Uses Method.NATIVE_DEVICE_ID and sets forceLogoutExistingJWTs to false.
                 */
                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid) {
                    return forAutoJWT(
                            projectId,
                            loginUuid,
                            ForAutoJWT.Method.NATIVE_DEVICE_ID,
                            false
                    );
                }

                /**
                 * Takes every option explicitly; the two-argument overload delegates here.
                 */
                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid, ForAutoJWT.Method method, boolean forceLogoutExistingJWTs) {
                    return new ForAutoJWT(
                            projectId,
                            loginUuid,
                            method,
                            forceLogoutExistingJWTs
                    );
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt) {
                    return new ForJWT(
                            projectId,
                            jwt
                    );
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    return new ForOAuth2(
                            projectId,
                            loginUuid,
                            oauth2ClientId
                    );
                }

                /**
                 * Starts with no locale; withLocale() adds one later.
                 */
                static ForWidget forWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    return new ForWidget(
                            projectId,
                            loginUuid,
                            oauth2ClientId,
                            null
                    );
                }

                /**
                 * Each variant returns itself from exactly one of these four methods and empty
                 * from the other three, and fold() relies on that.
                 */
                public abstract Optional<ForAutoJWT> asForAutoJWT();

                public abstract Optional<ForJWT> asForJWT();

                public abstract Optional<ForOAuth2> asForOAuth2();

                public abstract Optional<ForWidget> asForWidget();

                /**
                 * Checks asForOAuth2 first, then asForJWT, asForAutoJWT and asForWidget, and
                 * applies the handler of the first present one. Every shown variant answers
                 * exactly one as* method, so get() finds a value. A ForWidget reaches onWidget,
                 * not onOAuth2, because it overrides asForOAuth2() to return empty.
                 */
                public <T> T fold(Function<ForOAuth2, ? extends T> onOAuth2, Function<ForJWT, ? extends T> onJWT, Function<ForAutoJWT, ? extends T> onAutoJWT, Function<ForWidget, ? extends T> onWidget) {
                    return OptionalUtils.or(
                            OptionalUtils.or(
                                    OptionalUtils.or(
                                            asForOAuth2().map(onOAuth2),
                                            () -> asForJWT()
                                                    .map(onJWT)
                                    ),
                                    () -> asForAutoJWT().map(onAutoJWT)
                            ),
                            () -> asForWidget().map(onWidget)
                    ).get();
                }


                public static final class ForAutoJWT extends Authentication {
                    public enum Method {
                        RANDOM_UUID,
                        NATIVE_DEVICE_ID
                    }

                    public final LoginUuid loginUuid;
                    public final Method method;
                    public final boolean forceLogoutExistingJWTs;

                    private ForAutoJWT(ProjectId projectId, LoginUuid loginUuid, Method method, boolean forceLogoutExistingJWTs) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.method = method;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }
                }

                public static final class ForJWT extends Authentication {
                    public final JWT jwt;

                    private ForJWT(ProjectId projectId, JWT jwt) {
                        super(projectId);
                        this.jwt = jwt;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }
                }

                /**
                 * Not final, because ForWidget extends it.
                 */
                public static class ForOAuth2 extends Authentication {
                    public final LoginUuid loginUuid;
                    public final OAuth2ClientId oauth2ClientId;

                    private ForOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }
                }

                /**
                 * Reuses the login uuid and client id of ForOAuth2 but reports itself only through
                 * asForWidget(). As a result, both fold() and asForOAuth2() callers treat it as a
                 * widget rather than as OAuth2.
                 */
                public static final class ForWidget extends ForOAuth2 {
                    /**
                     * Null when the object is created through forWidget().
                     */
                    private final LocaleInfo locale;

                    private ForWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LocaleInfo locale) {
                        super(projectId, loginUuid, oauth2ClientId);
                        this.locale = locale;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.of(this);
                    }

                    /**
                     * Wraps the nullable locale so callers see a missing locale as an empty
                     * Optional.
                     */
                    Optional<LocaleInfo> getLocale() {
                        return Optional.ofNullable(locale);
                    }

                    /**
                     * Returns a new ForWidget with the same identifiers; this one keeps its old
                     * locale.
                     */
                    ForWidget withLocale(LocaleInfo locale) {
                        return new ForWidget(projectId, loginUuid, oauth2ClientId, locale);
                    }
                }
            }
        }
    }
}
