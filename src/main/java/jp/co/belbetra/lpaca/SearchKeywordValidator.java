package jp.co.belbetra.lpaca;

class SearchKeywordValidator {

    static boolean isShortText(String text) {

        return text.replaceAll("　", " ").split(" +").length < 10;
    }
}
