package tamper.dms_cheat;

/** Test class in a nested cheat-signature package. */
public class Probe {
}
