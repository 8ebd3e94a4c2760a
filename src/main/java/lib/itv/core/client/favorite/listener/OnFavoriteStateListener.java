package lib.itv.core.client.favorite.listener;

/**
 * Told the favourite state of the item FavoriteManager last added, removed or queried.
 */
public interface OnFavoriteStateListener {
    void onFavoriteStateChanged(boolean isFavorite);
}
