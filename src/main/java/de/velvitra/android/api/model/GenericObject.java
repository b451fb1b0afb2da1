/*
 * Flat object model whose type string names the kind of object. fromObject builds one from a Fax
 * through the copying constructor and throws UnsupportedOperationException for every other
 * BaseObject.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

public class GenericObject extends BaseObject {
    public String type;
    public String description;
    @SerializedName("page_count") public Integer pageCount;
    public String status;

    public String from;
    public String to;
    public String firstname;
    public String lastname;

    public GenericObject() {
    }

    public GenericObject(Fax fax) {
        this.type = "fax";
        this.owner = fax.owner;
        this.time = fax.time;
        // The tag list is shared by reference, not copied. The from, to, firstname and lastname
        // fields stay null.
        this.tags = fax.tags;
        this.description = fax.description;
        this.pageCount = fax.pageCount;
        this.status = fax.status;
    }

    public static GenericObject fromObject(BaseObject object) {
        if (object instanceof Fax) {
            return new GenericObject((Fax) object);
        }

        throw new UnsupportedOperationException();
    }
}
