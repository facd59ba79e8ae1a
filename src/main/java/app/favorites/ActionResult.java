/*
 * Holds the count parsed from the server's reply; it is fixed once built.
 */
package app.favorites;

/**
 * Reply to AddToFavorites and RemoveFromFavorites: the content's new number of favourites.
 */
public class ActionResult {
    private int favoritesCount;

    public ActionResult(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }
}
