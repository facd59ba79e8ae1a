/*
 * Holds the encoder configuration for the rollout classes: the state writes its items under
 * "rollouts", and each Rollout writes its two ids.
 */
package app.model;

import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.config.Configurator;

/**
 * JSON shape of the rollout state: {"rollouts":[{"rolloutId":…,"variantId":…},…]}.
 */
final class Constants {
    static final Configurator ENCODER_CONFIG = config -> config
            .registerEncoder(AutoValue_RolloutState.class, (RolloutState state, ObjectEncoderContext context) ->
                    context.add("rollouts", state.items()))
            .registerEncoder(AutoValue_Rollout.class, (Rollout rollout, ObjectEncoderContext context) ->
                    context.add("rolloutId", rollout.rolloutId()).add("variantId", rollout.variantId()));

    /**
     * Private, so the class only serves its static field.
     */
    private Constants() {}
}
