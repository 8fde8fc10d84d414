/*
 * Plain public-field data holder for one MelvoTix entry's descriptive attributes.
 */
package com.melvotix.vivokeyapp.controller;

public class MelvoTixInfo {
    public String uid;
    public String name;
    public String url;
    public String tag;
    public String scanAction;
    public String addedIsoDate;
}
