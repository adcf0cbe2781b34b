package access;

/** Marks a class that is meant for this app's own use. */
public @interface Restricted {
}
