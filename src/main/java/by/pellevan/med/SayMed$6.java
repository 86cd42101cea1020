package by.pellevan.med;

class SayMed$6
implements Runnable {
    SayMed$6() {
    }

    @Override
    public void run() {
        // Runs revokeGdprConsent on the manager singleton when the task executes.
        SayMed.getInstance().revokeGdprConsent();
    }
}
