/*
 * Contract for passing on sign-in state, with a name, and an image URI.
 */
package velbenex;

public interface IVelbeNex {

    void setLogin(boolean isLogin, String name);
    void setImage(String imageUri);
}
