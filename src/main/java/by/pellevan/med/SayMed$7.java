package by.pellevan.med;

class SayMed$7
implements Runnable {
    SayMed$7() {
    }

    @Override
    public void run() {
        // Runs fetchBanner on the manager singleton when the task executes.
        SayMed.getInstance().fetchBanner();
    }
}
