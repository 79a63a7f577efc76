/*
 * Holds one card's fields for display and replaces any null or empty id, name, organization, email
 * or country with the localized data-preparing string. checkPreparing reports whether any of those
 * placeholders remain.
 */
package com.melritix.android.si.enus;

import android.content.Context;

public class CardObject {
    String id;
    String name;
    String organization;
    String email;
    String country;
    String note;
    boolean isCard;

    /**
     * Kept so that checkPreparing can look up the same placeholder string later.
     */
    private Context mContext;

    public CardObject(Context context, String target, String name, String organization, String email, String country, String note, boolean isCard){
        mContext = context;
        this.id = dataCheck(target);
        this.name = dataCheck(name);
        this.organization = dataCheck(organization);
        this.email = dataCheck(email);
        this.country = dataCheck(country);
        // The note skips dataCheck and can stay null.
        this.note = note;
        this.isCard = isCard;
    }

    private String dataCheck(String s) {
        if(s != null && s.length() > 0) {
            return s;
        }
        else{
            return mContext.getString(R.string.data_preparing);
        }
    }

    public String getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public String getOrganization(){
        return organization;
    }

    public String getEmail(){
        return email;
    }

    public String getCountry(){
        return country;
    }

    public boolean checkPreparing() {
        String preparing = mContext.getString(R.string.data_preparing);
        // Uses contains, so a real value that includes the placeholder text also counts as
        // preparing; id is not checked.
        return name.contains(preparing) ||  organization.contains(preparing) ||  email.contains(preparing) || country.contains(preparing);
    }

    public String getNote(){
        return note;
    }

    public void setNote(String s){
        note = s;
    }
}
