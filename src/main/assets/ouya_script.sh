# Placeholder for the Preserver's ouya_script.sh, which the Preserver toggle extracts to /data/Collection4Ouya; the code that runs it is not part of this project.
