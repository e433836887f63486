package config;

import app.builder.AppContext;
import app.builder.ConfigSource;
import colors.Concordance;

/**
 * The configuration the app runs with.
 */
public class AppState extends ConfigSource {
    private static final int MIN_ZOOM = 10;
    private static final int MAX_ZOOM = 30;

    private Concordance concordance;

    public AppState(AppContext appType) {
        setAppType(appType);
        clear();
    }

    public void clear() {
        initialize();
        bindSource(new Concordance("words"));
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public int getMinZoom() {
        return MIN_ZOOM;
    }

    /**
     * The word concordance is built separately from the colour table.
     */
    @Override
    public void bindSource(Concordance data) {
        this.concordance = data;
    }

    public Concordance getConcordance() {
        return concordance;
    }
}
