/*
 * Value type wrapping a list of Rollout items. of creates the AutoValue-generated implementation,
 * and jsonEncoder builds a JSON DataEncoder set up with Constants.ENCODER_CONFIG that leaves out
 * null values.
 */
package app.model;

import com.google.auto.value.AutoValue;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class RolloutState {
    public abstract List<Rollout> items();

    public static RolloutState of(List<Rollout> rollouts) {
        // The generated AutoValue constructor rejects a null list with a NullPointerException.
        return new AutoValue_RolloutState(rollouts);
    }

    /**
     * Returns a configured encoder; null fields are left out of the output.
     */
    public static DataEncoder jsonEncoder() {
        return new JsonDataEncoderBuilder()
                .configureWith(Constants.ENCODER_CONFIG)
                .ignoreNullValues(true)
                .build();
    }
}
