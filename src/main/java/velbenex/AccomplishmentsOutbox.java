package velbenex;

/**
 * Holds the accomplishments waiting to be pushed to Play Games. VelbeNexManager only creates it;
 * its pushAccomplishments() sends nothing from it.
 */
public class AccomplishmentsOutbox {
}
