package translator;

/*
 * A resource shown in a tab of the resource view.
 */
public abstract class DefaultResource {

    public abstract void setMainView(MainView topui);

    public abstract void search(String query, String rep);

    public abstract void stopSearch();

    public abstract void closeResource();
}
