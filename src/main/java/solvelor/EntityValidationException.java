package solvelor;

/**
 * An entity failed validation. Transaction wrappers pass it on unwrapped.
 */
public class EntityValidationException extends RuntimeException {
}
