/*
 * Callbacks through which the billing code reports purchases, ad-removal state and prices.
 */
package selling;

public interface ISelling {

    void itemBuyed(String id);
    void noAdsBuyed(boolean buy);
    void setPrices(String price);
}
