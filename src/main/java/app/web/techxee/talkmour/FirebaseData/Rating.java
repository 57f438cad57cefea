/*
 * Pairs a float total rating with an int count of rates; both stay zero when the object is built
 * with the empty constructor.
 */
package app.web.techxee.talkmour.FirebaseData;

public class Rating {

    float total_rating;
    int no_of_rates;

    public Rating (){

    }

    public Rating(float total_rating, int no_of_rates) {
        this.total_rating = total_rating;
        this.no_of_rates = no_of_rates;
    }

    public float getTotal_rating() {
        return total_rating;
    }

    public int getNo_of_rates() {
        return no_of_rates;
    }

}
