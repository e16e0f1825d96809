/** The error that SaveData declares for a key missing from a record. */
public class SaveError extends Exception {
}
