// Stand-in for Huawei's task complete listener (com.huawei.hmf.tasks): told when a task has finished.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
