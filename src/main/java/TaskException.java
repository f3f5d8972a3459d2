/**
 * Final checked exception type that adds no fields, constructors or methods.
 */
public final class TaskException extends Exception {
}
