/*
 * An assertion request: its challenge and any transactions to show.
 */
package message;

public class AssertionRequest {
    public String challenge;
    public TransactionItem[] transactions;
}
