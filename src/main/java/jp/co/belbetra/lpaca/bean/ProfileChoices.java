/*
 * Holds the selectable EBPAnswer lists for the gender, age, place and genre questions.
 */
package jp.co.belbetra.lpaca.bean;

import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPAnswer;

public class ProfileChoices {
    public List<EBPAnswer> genderList;
    public List<EBPAnswer> ageList;
    public List<EBPAnswer> placeList;
    public List<EBPAnswer> genreList;
}
