package de.velvitra.android.api.model;

public class Credentials {
    public String username;
    public String email;
    // Serialized by Gson under this exact field name, so it must not be renamed.
    public String b8528539ae;
    public String password;

    /**
     * An input containing "@" is treated as an email address, otherwise as a username. The other
     * field stays null.
     */
    public Credentials(String usernameOrEmail, String password) {
        if (usernameOrEmail.contains("@")) {
            this.email = usernameOrEmail;
        } else {
            username = usernameOrEmail;
        }
        this.b8528539ae = "API_KEY_PLACEHOLDER";
        this.password = password;
    }
}
