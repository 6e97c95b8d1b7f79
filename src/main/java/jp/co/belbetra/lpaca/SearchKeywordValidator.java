/*
 * Accepts a search keyword only when it has fewer than ten space-separated words.
 */
package jp.co.belbetra.lpaca;

class SearchKeywordValidator {

    static boolean isValid(String text) {

        return text.replaceAll("　", " ").split(" +").length < 10;
    }
}
