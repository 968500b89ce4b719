/*
 * Shows stock picks as a treemap whose fields come in pairs: a "-filter" value taken on the
 * range's low (bought-on) date and a "-score" value taken on its high (returned-on) date.
 * setupFields sorts the plot fields by name and passes them and the detail fields through
 * addFilteredAndScoredVersions, which sorts fields into filter, score and single lists by name
 * suffix. Those lists drive the category and leaf tooltips and the one-time HTML results overview
 * built by reportStatistics. Returns, colouring and the score tables appear only when the date
 * range spans more than zero days.
 */
package eye.swing.pick;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.AggregationFactory;
import com.jidesoft.treemap.TreeMapField;

import eye.NameInfo;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.StockPickPage;
import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PickMapView extends TickerMapView<PickMapVodel> {

    /**
     * Fields whose stripped name ends in "-filter", from both plot and detail fields; rebuilt on
     * every setupFields call.
     */
    public final List<TreeMapField> filteredBy = new ArrayList<>();
    /**
     * "-filter" plot fields only; infoTableBodyWithScore reads entry i together with entry i of
     * scoredByPopup and filterLabels.
     */
    public final List<TreeMapField> filteredByPopup = new ArrayList<>();
    /**
     * Fields whose stripped name has no hyphen, kept without duplicates, with score appended last;
     * listed in category tooltips.
     */
    final List<TreeMapField> singles = new ArrayList<>();
    final List<TreeMapField> scoredBy = new ArrayList<>();
    final List<TreeMapField> scoredByPopup = new ArrayList<>();
    /**
     * Display label of each "-filter" field's base name, appended in the order filter fields are
     * met across all passes of addFilteredAndScoredVersions.
     */
    final List<String> filterLabels = new ArrayList<>();
    /**
     * Created hidden in customizeTreeHeader, so it stays null until then; reportStatistics hides
     * it again.
     */
    public JLabel limitTo;
    public DateRangeView dateRange;

    /**
     * Category nodes get the aggregated score, then each single field's aggregate, with "average "
     * prefixed only when that field's aggregation is AVERAGE_AGGREGATION; score is skipped in the
     * loop because it has already been printed. Leaf nodes go to the Object overload.
     */
    @Override
    public void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff) {
        if (cat) {
            buff.append("average return is " + getColoredScore(getAggregateValue(myNode, score)));
            for (TreeMapField field : singles) {
                if (field == score) {
                    continue;
                }
                buff.append("<div align='left'>");
                boolean average = treeMap.getModel().getSettings().getFieldSettings(field).getAggregation() == AggregationFactory.AVERAGE_AGGREGATION;
                if (average) {
                    buff.append("average ");
                }
                buff.append(TermVodel.getLabel(field.getName()));
                buff.append(" is ");
                buff.append(ObjectUtil.format(getAggregateValue(myNode, field)));
                buff.append("<br>");
            }
            if (cat) {
                buff.append("size is " + count(myNode));
            }
        } else {
            createInfoTable(myNode, buff);
        }
    }

    /**
     * With a range longer than zero days, writes the return, the market cap and, when popup filter
     * fields exist, a table comparing filter-date with score-date values; otherwise it uses the
     * inherited plot table. Stops and the description are appended in both cases.
     */
    @Override
    public void createInfoTable(Object myNode, StringBuilder buff) {
        if (isScoreAvailable()) {
            Number scoreVal = (Number) getValue(myNode, score);
            buff.append("<br/>");

            emitScore(scoreVal.doubleValue(), buff);
            buff.append("<br/>");
            emitMarketCap(getValue(myNode, marketCap), buff);
            if (filteredByPopup.size() > 0) {
                buff.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
                infoTableBodyWithScore(myNode, buff);
                buff.append("</table></div>");
                buff.append("<p>&nbsp;</p>");
            }
        } else {
            super.emitPlotTable(myNode, buff);
        }
        emitStops(myNode, buff);
        buff.append("<br/>" + (String) getValue(myNode, description));
    }

    public String emitFilteredBy(String key) {
        return "<font color=" + ColorService.filteredOnColor + " > " + key
                + "</font>";
    }

    /**
     * Appends the low date, so "Filtered on <br>" is followed by that date in displayFormat, all
     * in the filtered-on colour.
     */
    public String emitFilteredOnHeader(String key) {
        return emitFilteredBy(key + DateUtil.displayFormat.format(vodel.range.low.getValue()));
    }

    /**
     * Colours the display label by suffix: names ending "-score" get the scored colour, names
     * ending in "filter" (hyphen not required) the filtered colour, and others are returned
     * uncoloured.
     */
    @Override
    public String emitHtmlLabel(String label) {
        String accum = TermVodel.getLabel(label);
        if (label.endsWith("-score")) {
            accum = emitScoredBy(accum);
        } else if (label.endsWith("filter")) {
            accum = emitFilteredBy(accum);
        }
        return accum;
    }

    /**
     * Unlike emitHtmlLabel, names with neither suffix go to the inherited long label with the raw
     * name, not the body built here.
     */
    @Override
    public String emitLongHtmlLabel(String label) {
        String body = TermVodel.getLabel(label) + "<br>";
        if (label.endsWith("-score")) {
            return emitScoredOnHeader(body);
        } else if (label.endsWith("filter")) {
            return emitFilteredOnHeader(body);
        }
        return super.emitLongHtmlLabel(label);
    }

    /**
     * Equal low and high dates leave no holding period, so a hint is shown instead of a return;
     * otherwise the text reads "start to end: <coloured score>".
     */
    public void emitScore(double score, StringBuilder buff) {
        Date start = vodel.range.low.getValue();
        Date end = vodel.range.high.getValue();
        if (start.equals(end)) {
            buff.append(Styles.Fonts.s4("Apply filter in past to generate a return"));
        } else {
            buff.append(ObjectUtil.format(start) + " to " + ObjectUtil.format(end)
                    + ": <b>" + getColoredScore(score) + " </b>");
        }
    }

    public String emitScoredBy(String key) {
        return "<font color=" + ColorService.scoredOnColor + ">" + key
                + "</font>";
    }

    public String emitScoredOnHeader(String key) {
        return emitScoredBy(key + " " + DateUtil.displayFormat.format(vodel.range.high.getValue()));
    }

    public String formatFilteredBy() {
        return DateUtil.displayFormat.format(vodel.range.low.getValue());
    }

    public String formatScoredBy() {
        return DateUtil.displayFormat.format(vodel.range.high.getValue());
    }

    /**
     * Market cap is reported as of the low date, matching emitMarketCap.
     */
    @Override
    public String getMarketCapText() {
        Date start = vodel.range.low.getValue();
        return "Market Cap as of " + ObjectUtil.format(start);
    }

    /**
     * Requires the current page to be a PickFilterPage; the local vodel hides the field, and
     * navigation moves forward to the page prepared for stock picking.
     */
    @Override
    public void gotoPick() {
        PickFilterPage vodel = (PickFilterPage) Env.getPage();
        StockPickPage page = vodel.prepareForStockPick();
        vodel.crumbs.goForwardTo(page);
    }

    /**
     * A zero-day range (low equals high) means no return can be computed.
     */
    @Override
    public boolean isScoreAvailable() {
        return vodel.range.getRangeInDays() > 0;
    }

    /**
     * Example: "pe-filter" splits into ["pe", "filter"], goes to filteredBy, and the label of "pe"
     * goes to filterLabels. A name without a hyphen goes to singles, which skips duplicates
     * because plotFields is walked twice. Only parts[1] is checked, so any suffix other than
     * "score" or "filter" goes to throwUnsupported.
     */
    protected void addFilteredAndScoredVersions(List filteredBy, List scoredBy, List<TreeMapField> popups) {
        for (TreeMapField field : popups) {
            String name = field.getName();
            name = NameInfo.stripPlot(name);
            String[] parts = name.split("-");
            if (parts.length == 1) {
                if (!singles.contains(field)) {
                    singles.add(field);
                }
                continue;
            }
            if (parts[1].equals("score")) {
                scoredBy.add(field);
            } else if (parts[1].equals("filter")) {
                filterLabels.add(TermVodel.getLabel(parts[0]));
                filteredBy.add(field);
            } else {
                ExceptionUtil.throwUnsupported(parts[1]);
            }
        }

    }

    @Override
    protected ResultPopup createPopup() {
        return new PickMapPopup(this);
    }

    /**
     * Renders the date range in row 1 of sharedContent; only range changes marked as user input
     * call S.root.maybeUpdate, and programmatic changes do not.
     */
    @Override
    protected void customizeTreeHeader(MigPanel treeHeader) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 1;
        dateRange = (DateRangeView) renderChild(vodel.range);
        vodel.range.addValueChangeHandler(e -> {
            if (e.userInput) {
                S.root.maybeUpdate();
            }
        });
        sharedContent.add(dateRange, constraints);
        limitTo = new JLabel();
        limitTo.setVisible(false);
        limitTo.setForeground(Color.decode("#6E82BA"));
        limitTo.setFont(Styles.Fonts.tiny);
        limitTo.setHorizontalAlignment(SwingConstants.CENTER);
        // The same constraints object is reused: after dateRange is added, gridy is reset to 0
        // with horizontal fill across 100 columns, placing limitTo above the date range.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.gridwidth = 100;
        sharedContent.add(limitTo, constraints);
    }

    /**
     * Requires S.root to be a FilterView.
     */
    @Override
    protected void ensureUpdate() {
        FilterView view = (FilterView) S.root;
        view.maybeUpdate();
    }

    /**
     * Writes a header row and then one row per popup filter field; the toggle starts true, the
     * header is passed null, and the data rows alternate starting at false.
     */
    protected void infoTableBodyWithScore(Object myNode, StringBuilder buff) {

        boolean rowColorToggle = true;

        emitRow(null, "", buff, null, emitFilteredOnHeader("Filtered on <br>"), emitScoredOnHeader("Returned on<br>"), "Change");
        buff.append("\n");
        rowColorToggle = !rowColorToggle;

        for (int i = 0; i < filteredByPopup.size(); i++) {

            String label = filterLabels.get(i);
            Object filteredValue = getValue(myNode, filteredByPopup.get(i));

            Object scoredValue = getValue(myNode, scoredByPopup.get(i));
            String changeValue = "";

            // Change is computed only for Double filtered values, and the scored value must then
            // also be a Double. Example: f = 50, s = 60 gives round((1.2 − 1) · 100) = "20%"; f =
            // 80, s = 60 gives "-25%"; f = 0 gives "NaN".
            if (filteredValue instanceof Double) {
                double f = (double) filteredValue;
                if (f == 0) {
                    changeValue = "NaN";
                } else {
                    double s = (double) scoredValue;
                    changeValue = Math.round((s / f - 1) * 100) + "%";
                }
            }
            emitRow(scoredByPopup.get(i).getName(), label, buff, rowColorToggle, filteredValue, scoredValue, changeValue);
            buff.append("\n");
            rowColorToggle = !rowColorToggle;
        }
    }

    /**
     * Builds the results overview once per statistics table: the first call stores a "reported"
     * flag in the table's statistics data, and later calls return early.
     */
    @Override
    protected void reportStatistics() {
        String spyId = "S&P 500 avg";
        EyeData statData = (EyeData) vodel.getSource().getTable().require("statistics");
        Object reported = statData.get("reported");
        if (reported == null) {
            statData.set("reported", Boolean.TRUE);
        } else {
            return;
        }
        EyeData score = (EyeData) statData.require("score");
        Object sp = score.get(spyId);

        StringBuilder accum = new StringBuilder("<HTML><h1>" + "Results Overview" + "</h1>");
        int numMatched = vodel.getSource().getTable().getRowCount();

        accum.append(Styles.Fonts.s5(numMatched + " matches") + "<br/><br/>");

        // limitTo is null until customizeTreeHeader has run.
        if (limitTo!=null)
        limitTo.setVisible(false);

        if (!isScoreAvailable()) {
            accum.append("If you want a colorful heat-map display, you must change "
                    + "<b>Bought on</b> to a date in the past.");
        } else {
            // require is used here, so the statistics data must hold average, min and max whenever
            // a score is available.
            Object avg = score.require("average");
            Object min = score.require("min");
            Object max = score.require("max");

            accum.append(Styles.Fonts.s5("average return is <b>" + ObjectUtil.format(avg) + "</b>"));
            if (sp != null) {
                accum.append(Styles.Fonts.s5("<br/>S&P 500 return is <b>" + ObjectUtil.format(sp) + "</b>"));
            }

            accum.append("<br/>Range from <b>" + ObjectUtil.format(min)
                    + "</b> to <b>" + ObjectUtil.format(max) + "</b>");
        }

        // Keeps nested EyeData entries whose key ends in "-score" or "-filter"; detail keys
        // (NameInfo.isDetail) are appended after the rest so they come last in each table.
        List<Entry<String, Object>> tearSheetEntries = new ArrayList<>();
        List<Entry<String, Object>> entries = new ArrayList<>();
        for (Entry<String, Object> entry : statData.getEntries()) {
            if (entry.getValue() instanceof EyeData) {
                String key = entry.getKey();
                if (key.endsWith("-score") || key.endsWith("-filter")) {
                    if (NameInfo.isDetail(key)) {
                        tearSheetEntries.add(entry);
                    } else {
                        entries.add(entry);
                    }
                }
            }
        }
        if (tearSheetEntries.size() > 0) {
            entries.addAll(tearSheetEntries);
        }
        // Two tables are built: filter stats (low date) and score stats (high date), each with an
        // S&P column only when the overall score data has the S&P entry. Each row toggle flips
        // before its row, so the first data row is false.
        if (entries.size() > 0) {

            StringBuilder filterAccum = new StringBuilder();
            StringBuilder masterAccum = new StringBuilder();

            boolean fRow = true;
            boolean sRow = true;
            filterAccum.append("<hr/> <h3>").append(emitFilteredOnHeader("When bought on ")).append("</h3>");
            filterAccum.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
            String spyFilteredRow = sp == null ? null : emitFilteredBy(spyId);
            emitRow(null, "", filterAccum, null, emitFilteredBy("Avg"), emitFilteredBy("Min"), emitFilteredBy("Max"),
                    spyFilteredRow);

            masterAccum.append("<hr/><h3>").append(emitScoredOnHeader("When returned on ")).append("</h3>");
            masterAccum.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
            String spyRow = sp == null ? null : emitScoredBy(spyId);
            emitRow(null, "", masterAccum, null, emitScoredBy("Average"), emitScoredBy("Min"), emitScoredBy("Max"),
                    spyRow);

            for (Entry<String, Object> entry : entries) {

                String key = entry.getKey();
                EyeData value = (EyeData) entry.getValue();

                if (key.endsWith("-filter")) {
                    fRow = !fRow;
                    emitSummaryLine(filterAccum, fRow, key, value);
                } else if (key.endsWith("-score")) {
                    sRow = !sRow;
                    emitSummaryLine(masterAccum, sRow, key, value);
                }
            }
            filterAccum.append("</table>");
            masterAccum.append("</table>");
            accum.append(filterAccum);
            // The filter table is always added when entries exist; the score table is added only
            // for ranges longer than zero days.
            if (isScoreAvailable()) {
                accum.append(masterAccum);
            }
        }

        SwingRenderingService.get().report(accum + "</HTML>");

    }

    /**
     * Clears and rebuilds every derived list after the inherited setup. Sorting plotFields in
     * place by name keeps the filter and score variants of each base name in the same relative
     * order. Popup lists take plot fields only, while filteredBy and scoredBy take plot and detail
     * fields.
     */
    @Override
    protected void setupFields() {
        super.setupFields();

        singles.clear();
        scoredBy.clear();
        filteredBy.clear();

        scoredByPopup.clear();
        filteredByPopup.clear();
        filterLabels.clear();

        Collections.sort(plotFields, Comparator.comparing(TreeMapField::getName));

        addFilteredAndScoredVersions(filteredBy, scoredBy, plotFields);

        // This pass appends the plot filter labels to filterLabels again, but the first pass over
        // the same sorted fields already placed matching labels at indexes 0..n-1, so
        // filterLabels.get(i) still matches filteredByPopup.get(i).
        addFilteredAndScoredVersions(filteredByPopup, scoredByPopup, plotFields);

        addFilteredAndScoredVersions(filteredBy, scoredBy, detailFields);

        // score is added last, and createInfoTable skips it while walking singles.
        singles.add(score);
    }

    @Override
    protected void stealWidgets() {
        super.stealWidgets();
    }

    /**
     * The assert is checked only when assertions are enabled; the value is formatted with units
     * under a filtered-on header for the low date.
     */
    private void emitMarketCap(Object object, StringBuilder buff) {
        assert object != null;
        buff.append(emitFilteredOnHeader("Market Cap on ") + ": <b>" + NumberUtil.formatWithUnits(object) + "</b>");
    }

    /**
     * Builds one summary row from the required average, min and max and the optional S&P value;
     * the column type is looked up by key in vodel's table. Boolean columns show only the average
     * as a percentage, and min and max are not passed to emitRow.
     */
    private void emitSummaryLine(StringBuilder accum, boolean fRow, String key, EyeData value) {
        String label = Styles.Fonts.s3(TermVodel.getLabel(key));
        Object average = value.requireDouble("average");
        Object min = value.requireDouble("min");
        Object max = value.requireDouble("max");

        Object spy = value.get("S&P 500 avg");
        if (spy != null) {
            spy = ObjectUtil.format(spy);
        }
        int columnIndex = vodel.getTable().findColumn(key);
        EyeType type = vodel.getTable().getColumnTypes().get(columnIndex);
        if (type == EyeType.Boolean) {
            // boolean columns show only the share of true values, spanning the average/min/max columns
            average = "<td colspan=3 align=left>" + NumberUtil.formatDecimalAsPercent(average) + " true";
            emitRow(key, label, accum, fRow, average, spy);

        } else {
            emitRow(key, label, accum, fRow, average, min, max, spy);
        }
    }
}
