package unnamed;

public class BooleanHolder implements KeyParams {

    public BooleanHolder(boolean value) { }
}
