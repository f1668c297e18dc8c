/*
 * Registration input: a challenge and the UUID of the user registering.
 */
package message;

public class RegistrationRequest {
    public String challenge;
    public String uuid;
}
