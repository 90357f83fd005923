package net.ralsania.corej.core.run;

/** Told of a run's progress, one dataset at a time. */
public interface ProgressListener {

  /** The run found this many datasets to validate. */
  void onDatasetsDiscovered(int aTotal);

  /** A dataset is done, with its number of findings. */
  void onDatasetCompleted(int aProcessed, int aTotal, String aDomain, int aFindings);
}
