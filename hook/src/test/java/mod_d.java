/** Test class under a Doomsday loader name. */
public class mod_d {
}
