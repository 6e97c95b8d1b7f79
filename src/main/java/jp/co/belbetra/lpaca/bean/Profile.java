/*
 * Plain holder for gender, age and place values and a genre list.
 */
package jp.co.belbetra.lpaca.bean;

import java.util.List;

public class Profile {
    public int gender;
    public int age;
    public int place;
    public List<Integer> genreList;
}
