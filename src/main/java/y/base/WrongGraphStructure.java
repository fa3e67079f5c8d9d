package y.base;

/**
 * Thrown when an input graph does not have the required structure (e.g. is not acyclic or no tree).
 */
public class WrongGraphStructure extends IllegalArgumentException {
  /** Creates the exception with a message. */
  public WrongGraphStructure(String message) {
    // As an IllegalArgumentException this is unchecked and needs no throws clause.
    super(message);
  }
}
