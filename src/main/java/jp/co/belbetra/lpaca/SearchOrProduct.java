package jp.co.belbetra.lpaca;

/**
 * ローダーの種別。ordinal がローダーID、名前が Bundle のキー
 */
public enum SearchOrProduct {
    /**
     * Reordering these changes the loader IDs (SEARCH 0, PRODUCT 1); renaming them changes the
     * Bundle keys.
     */
    SEARCH, PRODUCT
}
