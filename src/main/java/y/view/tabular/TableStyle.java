package y.view.tabular;

/**
 * The visual style of tables. Its GraphML serialisation handlers are nested in this class.
 */
public class TableStyle {
}
