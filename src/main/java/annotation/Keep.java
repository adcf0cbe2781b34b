package annotation;

/** Marks a class that code shrinking must keep. */
public @interface Keep {
}
