/*
 * UserWithShares plus a boxed deleted flag, which is null when the JSON omits it.
 */
package de.velvitra.android.api.model;

public class Link extends UserWithShares {
    public Boolean deleted;
}
