/*
 * Unit of work whose whole job runs in execute.
 */
package app.task;

public interface Task
{

    void execute();
}
