package mobile9.backend.model;

/**
 * An entry of a section page. The JSON field "type" picks the class (folder, collection,
 * folder_group, section); the adapter that reads it is registered on App.getGson().
 */
public interface Item {
}
