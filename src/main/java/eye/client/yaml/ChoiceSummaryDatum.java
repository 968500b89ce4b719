package eye.client.yaml;

/** the summary of the choices tried by a choice operator: kept as the server sends it */
public class ChoiceSummaryDatum extends FieldDatum {
}
