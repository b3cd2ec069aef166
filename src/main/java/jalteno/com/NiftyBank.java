/*
 * Holds one parsed quote row as a mutable bean, with a getter and setter per field and no other
 * logic. Spark derives the table's column names from the getter names, so renaming a getter
 * renames its column.
 */
package jalteno.com;

/**
 * One CSV row of a Nifty Bank stock quote. Spark builds the "bank" table's columns from these
 * bean properties.
 */
public class NiftyBank {
    private String symbol;
    /**
     * Price columns are float, while the two columns that can grow far larger are double and the
     * trade count is long.
     */
    private float open;
    private float high;
    private float low;
    private float ltp;
    private float close;
    /**
     * Bean introspection turns get_52wh into a property named _52wh, so that is the column name
     * used in queries.
     */
    private float _52wh;
    private float _52wl;
    private double volume;
    private double value;
    private long noOfTrades;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public float getOpen() {
        return open;
    }

    public void setOpen(float open) {
        this.open = open;
    }

    public float getHigh() {
        return high;
    }

    public void setHigh(float high) {
        this.high = high;
    }

    public float getLow() {
        return low;
    }

    public void setLow(float low) {
        this.low = low;
    }

    public float getLtp() {
        return ltp;
    }

    public void setLtp(float ltp) {
        this.ltp = ltp;
    }

    public float getClose() {
        return close;
    }

    public void setClose(float close) {
        this.close = close;
    }

    public float get_52wh() {
        return _52wh;
    }

    public void set_52wh(float _52wh) {
        this._52wh = _52wh;
    }

    public float get_52wl() {
        return _52wl;
    }

    public void set_52wl(float _52wl) {
        this._52wl = _52wl;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public long getNoOfTrades() {
        return noOfTrades;
    }

    public void setNoOfTrades(long noOfTrades) {
        this.noOfTrades = noOfTrades;
    }
}
