package db;

public class AuthenticatorRecord {
    public String aaid;
    public String uuid;
    // base64url (no padding) key id; identifies the record's row in the database
    public String keyId;
    public int signCounter;
}
