/*
 * Callbacks that report an Action's failure, with Errors and Exceptions delivered separately.
 */
package unnamed;

public interface WorkerListener
{
  void onWorkerError(Action pAction, Error pError);

  void onWorkerException(Action pAction, Exception pException);
}
