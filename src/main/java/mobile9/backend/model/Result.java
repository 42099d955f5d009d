package mobile9.backend.model;

/**
 * A search result. The JSON field "type" picks the class (tag); the adapter that reads it is
 * registered on App.getGson().
 */
public class Result {
}
