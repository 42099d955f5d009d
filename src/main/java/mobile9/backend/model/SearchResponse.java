/*
 * Search results, each a subclass picked by the "type" adapter.
 */
package mobile9.backend.model;

public class SearchResponse extends Response {
    public Result[] results;
}
