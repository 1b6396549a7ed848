/*
 * A mutable bean for login data: credentials, the first and last name, the host and two flags.
 * Strings and the host start null, and both flags start false.
 */
package ch.renlevio.rbp.journal_lib.models;

/**
 * The logged-in user; kept in the preferences, not in the database.
 */
public class UserModel {
    private String username = null;
    private String password = null;
    private String firstname = null;
    private String lastname = null;
    /**
     * Null until a host is set, so code reading the host must handle a user built without one.
     */
    private HostModel host = null;
    /**
     * Accessors are named getIsAdmin and setIsAdmin rather than isAdmin.
     */
    private boolean isAdmin = false;
    /**
     * persist can be set, but no getter for it is declared here.
     */
    private boolean persist = false;

    public UserModel() {

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public HostModel getHost() {
        return host;
    }

    public void setHost(HostModel host) {
        this.host = host;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }
}
