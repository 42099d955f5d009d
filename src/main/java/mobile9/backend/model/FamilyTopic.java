/*
 * Topic used for family entries; it adds no fields of its own.
 */
package mobile9.backend.model;

public class FamilyTopic extends Topic {
}
