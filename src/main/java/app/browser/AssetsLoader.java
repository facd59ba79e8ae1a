/*
 * Loads four font weights from assets and six icon drawables once into static fields, and hands
 * them out through static getters. init(Context) must run before any getter. Each getter checks
 * its own field and throws IllegalStateException while that field is still null. The icons are
 * keyed by the integer constants in DrawableType, and every call for the same type returns the
 * same Drawable instance.
 */
package app.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.taltalia.android.R;

public class AssetsLoader {

    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface mediumTypeface;
    private static Typeface lightTypeface;
    /**
     * Set by init and read only inside init to reach the assets and resources.
     */
    private static Context context;
    private static Map<Integer, Drawable> drawables;

    /**
     * Keys for getDrawable; only the six values put into the map in init are accepted.
     */
    public interface DrawableType {
        Integer PLAY = 0;
        Integer GIF = 1;
        Integer FAV = 2;
        Integer VOTE = 3;
        Integer COMMENT = 4;
        Integer MORE = 5;
    }

    public static Typeface getBoldTypeface() {
        if (Objects.isNull(boldTypeface)) {
            throw new IllegalStateException("AssetsLoader needs to be initialized (AssetsLoader.init(mContext))");
        }
        return boldTypeface;
    }

    /**
     * Throws IllegalStateException before init, and IllegalArgumentException for a key outside the
     * DrawableType values, such as 6.
     */
    public static Drawable getDrawable(Integer drawableType) {
        if (Objects.isNull(drawables)) {
            throw new IllegalStateException("AssetsLoader needs to be initialized (AssetsLoader.init(mContext))");
        } else if (!drawables.containsKey(drawableType)) {
            throw new IllegalArgumentException("There is no drawable with given type, check avaiable types in DrawableType interface");
        }
        return drawables.get(drawableType);
    }

    public static Typeface getLightTypeface() {
        if (Objects.isNull(lightTypeface)) {
            throw new IllegalStateException("AssetsLoader needs to be initialized (AssetsLoader.init(mContext))");
        }
        return lightTypeface;
    }

    public static Typeface getMediumTypeface() {
        if (Objects.isNull(mediumTypeface)) {
            throw new IllegalStateException("AssetsLoader needs to be initialized (AssetsLoader.init(mContext))");
        }
        return mediumTypeface;
    }

    public static Typeface getRegularTypeface() {
        if (Objects.isNull(regularTypeface)) {
            throw new IllegalStateException("AssetsLoader needs to be initialized (AssetsLoader.init(mContext))");
        }
        return regularTypeface;
    }

    /**
     * Calling this again replaces every typeface and builds a new drawable map, so objects
     * returned earlier are no longer the ones the getters hand out.
     */
    public static void init(Context context) {
        AssetsLoader.context = context;
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "ubuntu_regular.ttf");
        boldTypeface = Typeface.createFromAsset(AssetsLoader.context.getAssets(), "ubuntu_bold.ttf");
        mediumTypeface = Typeface.createFromAsset(AssetsLoader.context.getAssets(), "ubuntu_medium.ttf");
        lightTypeface = Typeface.createFromAsset(AssetsLoader.context.getAssets(), "ubuntu_light.ttf");
        final Resources resources = AssetsLoader.context.getResources();
        drawables = new HashMap<Integer, Drawable>() {{
            put(DrawableType.PLAY, resources.getDrawable(R.drawable.play));
            put(DrawableType.GIF, resources.getDrawable(R.drawable.gif));
            put(DrawableType.VOTE, resources.getDrawable(R.drawable.vote_ic_states));
            put(DrawableType.FAV, resources.getDrawable(R.drawable.fav_ic_states));
            put(DrawableType.COMMENT, resources.getDrawable(R.drawable.com_ic_states));
            put(DrawableType.MORE, resources.getDrawable(R.drawable.more_ic_states));
        }};
    }
}
