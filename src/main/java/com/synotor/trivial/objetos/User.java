/*
 * A plain holder of a user's ID, name, points, photo and two ranking positions.
 */
package com.synotor.trivial.objetos;

public class User {

    public int ID;
    public String Name;
    public String Points;
    public String Photo;

    public int RankingPosition;

    public int RankingFriendsPosition;

}
