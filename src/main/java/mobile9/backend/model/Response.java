package mobile9.backend.model;

/**
 * Common part of every API response: status is "ok" on success, otherwise messages[0] tells why.
 */
public class Response {
    public String status;
    public String[] messages;
}
