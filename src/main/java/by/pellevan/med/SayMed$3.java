package by.pellevan.med;

class SayMed$3
implements Runnable {
    SayMed$3() {
    }

    @Override
    public void run() {
        // Runs onPause on the manager singleton when the task executes.
        SayMed.getInstance().onPause();
    }
}
