/*
 * Forcibly kills a process and its descendants, and serves as a zt-exec ProcessStopper for git
 * commands.
 */
package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.exec.stop.ProcessStopper;

public class ProcessTreeStopper implements ProcessStopper
{

  public static final ProcessTreeStopper INSTANCE = new ProcessTreeStopper();

  static final int MAX_KILL_PASSES = 5;

  private ProcessTreeStopper() {
  }

  @Override
  public void stop(final Process process) {
    // repeat, since descendants may spawn new children while being killed
    for (int i = 0; i < MAX_KILL_PASSES; i++) {
      List<ProcessHandle> descendants = new ArrayList<>(process.descendants().toList());
      // The loop stops as soon as a pass finds no descendants. After five passes the parent is
      // killed even if children remain.
      if (descendants.isEmpty()) {
        break;
      }
      Collections.reverse(descendants);
      descendants.forEach(ProcessHandle::destroyForcibly);
    }
    // The parent is destroyed last, after its descendants have been targeted.
    process.destroyForcibly();
  }
}
