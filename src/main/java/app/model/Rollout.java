/*
 * A value type with a required rollout id and a nullable variant id; AutoValue generates equals,
 * hashCode and toString, and create builds the instance.
 */
package app.model;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * One rollout the user takes part in, with the variant assigned to them.
 */
@AutoValue
public abstract class Rollout {
    public abstract String rolloutId();

    @Nullable
    public abstract String variantId();

    public static Rollout create(String rolloutId, @Nullable String variantId) {
        return new AutoValue_Rollout(rolloutId, variantId);
    }
}
