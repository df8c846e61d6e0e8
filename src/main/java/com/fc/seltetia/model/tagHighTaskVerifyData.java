/*
 * The same IsShow and GeNum pair as tagVerifyInfo, plus a logo list.
 */
package com.fc.seltetia.model;

import java.util.ArrayList;

public class tagHighTaskVerifyData
{
    public boolean IsShow;
    public int GeNum;
    public ArrayList<String> LogoList;
}
