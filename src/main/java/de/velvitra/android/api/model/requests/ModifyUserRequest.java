/*
 * Request body with user profile and account fields as strings, plus a newsletter flag; Gson maps
 * camelCase names such as houseNumber and oldPassword to snake_case keys.
 */
package de.velvitra.android.api.model.requests;

import com.google.gson.annotations.SerializedName;

public class ModifyUserRequest {
    public String email;
    public String password;
    public String firstname;
    public String lastname;
    public String street;
    public String town;
    @SerializedName("house_number")
    public String houseNumber;
    @SerializedName("zip_code")
    public String zipCode;
    public String country;
    public String birthday;
    @SerializedName("fax_ident")
    public String faxIdent;
    @SerializedName("fax_header")
    public String faxHeader;
    @SerializedName("old_password")
    public String oldPassword;
    public String pin;
    @SerializedName("display_name")
    public String displayName;
    /**
     * Boxed Boolean so the flag can be left null.
     */
    public Boolean newsletter;
    public String language;
}
