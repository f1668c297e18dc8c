package message;

// a UAF transaction: content (base64url) of the given MIME type to show to the user
public class TransactionItem {
    public String contentType;
    public String content;
}
