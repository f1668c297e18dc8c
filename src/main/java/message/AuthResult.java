/*
 * An authentication result: an assertion string with its facet id.
 */
package message;

public class AuthResult {
    public String assertion;
    public String facetId;
}
