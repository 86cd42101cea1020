package by.pellevan.med;

class SayMed$2
implements Runnable {
    SayMed$2() {
    }

    @Override
    public void run() {
        // Runs start on the manager singleton when the task executes.
        SayMed.getInstance().start();
    }
}
