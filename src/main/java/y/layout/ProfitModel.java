package y.layout;

/**
 * Rates label candidates; labeling prefers candidates of high profit.
 */
public interface ProfitModel {
  /** Returns the profit of the candidate. */
  double getProfit(LabelCandidate candidate);
}
