/*
 * Registration output: a base64url assertion string and its facet id.
 */
package message;

public class RegistrationResult {
    public String assertion;
    public String facetId;
}
